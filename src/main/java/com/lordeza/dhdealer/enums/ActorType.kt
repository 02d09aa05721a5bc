/*
 * Lists the three kinds of actor; HelperActorType parses strings into them.
 */
package com.lordeza.dhdealer.enums

enum class ActorType {
    User,
    Employee,
    Admin
}

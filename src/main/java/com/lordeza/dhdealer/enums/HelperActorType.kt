/*
 * Parses an actor type string by exact, case-sensitive match; any other string, such as "admin",
 * falls back to Employee.
 */
package com.lordeza.dhdealer.enums

class HelperActorType {
    fun init(actorTypeString: String): ActorType {
        return when(actorTypeString) {
            "Employee" -> ActorType.Employee
            "User" -> ActorType.User
            "Admin" -> ActorType.Admin
            else -> ActorType.Employee
        }
    }
}

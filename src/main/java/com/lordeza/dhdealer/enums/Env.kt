/*
 * Names the two environments: production and staging.
 */
package com.lordeza.dhdealer.enums

enum class Env {
    Production,
    Staging
}

// Stand-in for Fast Android Networking (not served by any registry): request priorities.
package com.androidnetworking.common

// OkHttp's dispatcher has no priorities, so a request's priority changes nothing.
enum class Priority { LOW, MEDIUM, HIGH, IMMEDIATE }

// Stand-in for Firebase Instance ID (no Google servers here): the result holding the token.
package com.google.firebase.iid

class InstanceIdResult internal constructor(val token: String)

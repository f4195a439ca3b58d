val host: String by env
val user: String by env
val password: String by env

GET("$host/basic-auth/{user}/{password}") {
    pathParam("user", user)
    pathParam("password", password)
    basicAuth(user, password)
}

// A login request whose token is stored and reused; the echo service returns the form it receives.
val token: String by POST("$host/anything/login") {
    formParam("token", "example-token")
} then {
    jsonPath("$.form.token")
}

GET("$host/bearer") {
    bearerAuth(token)
}

val host: String by env

// The handler's value is stored as a variable (shown above the line); the request runs when a request reads it.
val title: String by GET("$host/json") then {
    jsonPath("$.slideshow.title")
}

POST("$host/anything") {
    contentType("application/json")
    body("""{"title": "$title"}""")
}

// A use case runs its requests in order and counts as one request of the script.
useCase("status check") {
    val status by GET("$host/status/204") then { code }
    GET("$host/anything/{status}") {
        pathParam("status", status)
    }
}

request("PATCH", "$host/patch") {
    header("X-Example" to "custom method")
}

// Run the whole file from the toolbar, or one request from its gutter icon.
val host: String by env

GET("$host/get") {
    queryParam("page", 1)
    header("Accept", "application/json")
}

POST("$host/post", "create user") {
    contentType("application/json")
    body(
        """
        {"name": "Alice", "role": "admin"}
        """.trimIndent()
    )
}

PUT("$host/put") {
    formParam("name", "Bob")
}

DELETE("$host/anything/{id}") {
    pathParam("id", 42)
}

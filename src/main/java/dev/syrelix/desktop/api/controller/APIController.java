package dev.syrelix.desktop.api.controller;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javafx.util.Pair;

/**
 * Asks the Syrelix API whether an API token is valid.
 */
public class APIController {

    /**
     * Sends GET /api/token with the token as a bearer token.
     *
     * @param token the API token to check
     * @return key 0 when the API answers 200, 1 when it answers 401, the HTTP status otherwise;
     *         the value is the response body
     */
    public Pair<Integer, String> checkAPIToken(String token) throws IOException, InterruptedException
    {
        // The API base can be pointed elsewhere through SYRELIX_API_URL
        String base = System.getenv("SYRELIX_API_URL");
        if (base == null)
            base = "https://in.syrelix.io";

        HttpRequest request = HttpRequest.newBuilder(URI.create(base + "/api/token"))
                .header("Authorization", "Bearer " + token)
                .GET()
                .build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());

        int status = response.statusCode();
        int key = status == 200 ? 0 : (status == 401 ? 1 : status);
        return new Pair<>(key, response.body());
    }
}

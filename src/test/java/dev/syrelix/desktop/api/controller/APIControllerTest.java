/*
 * Calls checkAPIToken against the TestSupport server, whose answer depends on the token: 200 maps
 * to key 0, 401 to key 1, and any other status, here 500, is returned unchanged along with the
 * body.
 */
package dev.syrelix.desktop.api.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.syrelix.desktop.TestSupport;

import javafx.util.Pair;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(TestSupport.class)
class APIControllerTest {

    @Test
    void mapsTheApiAnswerToTheKeyTheCallerReads() throws Exception {
        APIController api = new APIController();
        assertEquals(0, api.checkAPIToken("good-token").getKey());
        assertEquals(1, api.checkAPIToken("wrong").getKey());
        Pair<Integer, String> unexpected = api.checkAPIToken("broken");
        assertEquals(500, unexpected.getKey());
        assertEquals("status 500", unexpected.getValue());
    }
}

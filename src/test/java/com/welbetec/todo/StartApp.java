package com.welbetec.todo;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** The start (see README): prints the bridge's answer to each message in the file -Dmessages names. */
public class StartApp extends BridgeTestCase {

    @Test
    public void run() throws Exception {
        for (String message : Files.readAllLines(Paths.get(System.getProperty("messages")))) {
            if (!message.isBlank()) {
                System.out.println(post(message));
            }
        }
    }
}

// Stand-in for the Unity engine's UnityPlayer (Unity is not here): prints each message the library
// sends to the game and keeps them in order for tests and the example.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    /** Every message sent, as "object.method(message)". */
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String object, String method, String message) {
        String line = object + "." + method + "(" + message + ")";
        System.out.println(line);
        messages.add(line);
    }
}

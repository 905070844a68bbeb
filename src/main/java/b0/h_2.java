package b0;

import java.util.HashMap;

// The saved sign-in credentials, by their preference keys.
public final class h_2 extends HashMap<String, String> {
}

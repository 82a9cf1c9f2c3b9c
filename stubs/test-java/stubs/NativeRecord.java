/*
 * Part of the stand-in for the native libraries (stubs/native/stc.c): reads the record that the
 * stand-in keeps of the JNI calls it served, so that the tests and the example can show what the
 * Java helpers asked of the native engine. Test classpath only.
 */
package stubs;

public final class NativeRecord {

    static {
        System.loadLibrary("STC");
    }

    private NativeRecord() {
    }

    /** The calls recorded since the last take, one a line ("name args -> result"); clears them. */
    public static native String take();

    /** Takes the record until some line holds text or timeoutMs has passed; returns all taken. */
    public static String await(String text, long timeoutMs) throws InterruptedException {
        StringBuilder taken = new StringBuilder(take());
        long end = System.currentTimeMillis() + timeoutMs;
        while (taken.indexOf(text) < 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            taken.append(take());
        }
        return taken.toString();
    }
}

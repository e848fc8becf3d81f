// Stand-in for the outside persistence library: bean lookup; "X" is com.adventnet.taskengine.X.getInstance().
package com.adventnet.mfw.bean;

public final class BeanUtil {
    private BeanUtil() { }

    /** The instance from the static getInstance() of com.adventnet.taskengine.&lt;name&gt;, or null when missing. */
    public static Object lookup(String name) {
        try {
            return Class.forName("com.adventnet.taskengine." + name).getMethod("getInstance").invoke(null);
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }
}

// Stand-in for the host platform's id generator.
package kd.bos.servicehelper;

public class DBServiceHelper {
    public static long genGlobalLongId() {
        return DataStore.nextId();
    }
}

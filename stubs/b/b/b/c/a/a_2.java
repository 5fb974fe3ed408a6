// Stand-in for the licence verification library's AESObfuscator (obfuscates the cached licence
// answer). The stand-in checker caches nothing, so it holds nothing.
package b.b.b.c.a;

public class a_2 {
    public a_2(byte[] salt, String packageName, String deviceId) {
    }
}

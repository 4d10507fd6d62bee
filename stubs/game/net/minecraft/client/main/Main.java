/*
 * STAND-IN for the Minecraft 1.21.4 client (a host program that can't run here), packed by
 * stubs/start.sh into the client jar that the stand-in server serves. It prints the arguments it was
 * given, then runs like a game until it is stopped, or exits 0 after -Dstandin.runSeconds (60 s).
 */
package net.minecraft.client.main;

public final class Main {
    public static void main(String[] args) throws InterruptedException {
        System.out.println("[stand-in] Minecraft 1.21.4 client started with " + args.length + " arguments");
        for (int i = 0; i < args.length; i++) {
            boolean hidden = i > 0 && "--accessToken".equals(args[i - 1]);
            System.out.println("[stand-in] arg " + i + ": " + (hidden ? "***" : args[i]));
        }
        long seconds = Long.getLong("standin.runSeconds", 60L);
        System.out.println("[stand-in] game running; it stops when stopped or after " + seconds + " s");
        Thread.sleep(seconds * 1000L);
        System.out.println("[stand-in] game closed");
    }
}

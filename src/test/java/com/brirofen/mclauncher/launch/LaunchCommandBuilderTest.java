/*
 * Calls the static LaunchCommandBuilder.build with fixed paths and checks the command list, the
 * environment map and the redacted summary in each resulting LaunchSpec. The build() helper varies
 * only the profile and the memory cap, always passes the padded token " gizli-token ", and puts
 * /game/client.jar on the classpath. The cases cover memory clamping, renderer settings, the
 * quick-play server argument, where extra JVM arguments go, token redaction, and refusing missing
 * inputs.
 */
package com.brirofen.mclauncher.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.brirofen.mclauncher.model.AuthSession;
import com.brirofen.mclauncher.model.LaunchProfile;

import org.junit.Test;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class LaunchCommandBuilderTest {

    private static final File JAVA = new File("/rt/bin/java");
    private static final File GAME = new File("/game");
    /**
     * The fifth argument "lt" must be non-empty: the third case in missingInputsAreRefused is
     * refused only because that field is blank.
     */
    private static final AuthSession SESSION = new AuthSession("ali", "u-1", "", "", "lt", "", 0);

    @Test
    public void memoryIsClampedToTheDeviceCap() {
        LaunchProfile profile = LaunchProfile.createDefault();
        profile.setMaxMemoryMb(6000);
        profile.setMinMemoryMb(1024);
        List<String> cmd = build(profile, 3000).getCommand();
        // A 6000 MB max above the 3000 MB cap becomes -Xmx3000M, and the 1024 MB min is kept.
        assertTrue(cmd.contains("-Xmx3000M") && cmd.contains("-Xms1024M"));
        cmd = build(profile, 300).getCommand();
        // With a cap of 300 both values become 512, so 512 is a floor even above the cap, and the
        // min is pulled down so it never exceeds the max.
        assertTrue(cmd.contains("-Xmx512M") && cmd.contains("-Xms512M"));
    }

    @Test
    public void rendererSetsItsEnvironment() {
        LaunchProfile profile = LaunchProfile.createDefault();
        profile.setRenderer("ANGLE");
        LaunchCommandBuilder.LaunchSpec spec = build(profile, 2048);
        // The environment gets the lower-cased name "angle" plus LIBGL_ES=3, while the system
        // property keeps the name as it was set, "ANGLE".
        assertEquals("angle", spec.getEnvironment().get("PRIZMARIN_RENDERER"));
        assertEquals("3", spec.getEnvironment().get("LIBGL_ES"));
        assertTrue(spec.getCommand().contains("-Dprizmarin.renderer=ANGLE"));

        profile.setRenderer(LaunchProfile.RENDERER_ZINK);
        assertEquals("zink", build(profile, 2048).getEnvironment().get("GALLIUM_DRIVER"));
        // A null renderer falls back to gl4es and leaves GALLIUM_DRIVER unset.
        profile.setRenderer(null);
        spec = build(profile, 2048);
        assertEquals("gl4es", spec.getEnvironment().get("PRIZMARIN_RENDERER"));
        assertNull(spec.getEnvironment().get("GALLIUM_DRIVER"));
    }

    @Test
    public void quickPlayNeedsAutoJoinAndAnAddress() {
        LaunchProfile profile = LaunchProfile.createDefault();
        profile.setServerPort(25570);
        List<String> cmd = build(profile, 2048).getCommand();
        // The default profile's host and the set port are joined as "host:port" in the argument
        // that follows --quickPlayMultiplayer.
        assertEquals("play-mc.server.example:25570", cmd.get(cmd.indexOf("--quickPlayMultiplayer") + 1));
        profile.setAutoJoinServer(false);
        // The flag is dropped when auto-join is off, and also when the host is only whitespace.
        assertFalse(build(profile, 2048).getCommand().contains("--quickPlayMultiplayer"));
        profile.setAutoJoinServer(true);
        profile.setServerHost(" ");
        assertFalse(build(profile, 2048).getCommand().contains("--quickPlayMultiplayer"));
    }

    @Test
    public void extraJvmArgsComeBeforeTheClasspathAndTokensAreRedacted() {
        LaunchProfile profile = LaunchProfile.createDefault();
        // The extra arguments are split on runs of whitespace with blanks dropped, keep their
        // order, and sit directly before -cp.
        profile.setExtraJvmArgs("  -Dx=1   -Xss2M ");
        LaunchCommandBuilder.LaunchSpec spec = build(profile, 2048);
        List<String> cmd = spec.getCommand();
        assertEquals(cmd.indexOf("-Dx=1") + 1, cmd.indexOf("-Xss2M"));
        assertEquals(cmd.indexOf("-Xss2M") + 1, cmd.indexOf("-cp"));

        // The token appears as a -D system property and after --accessToken; the summary masks
        // both, and the raw value never shows.
        String summary = spec.getRedactedCommandSummary();
        assertFalse(summary.contains("gizli-token"));
        assertTrue(summary.contains("-Dprizmarin.joinToken=***REDACTED***"));
        assertTrue(summary.contains("--accessToken ***REDACTED***"));
    }

    @Test
    public void missingInputsAreRefused() {
        LaunchProfile profile = LaunchProfile.createDefault();
        // Each call leaves out one required input: the java binary, the game directory, the
        // session field from the fifth argument, or a non-blank token. Each one throws
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> LaunchCommandBuilder.build(null, null, null, null, GAME,
                null, null, null, profile, SESSION, "t", 2048));
        assertThrows(IllegalArgumentException.class, () -> LaunchCommandBuilder.build(JAVA, null, null, null, null,
                null, null, null, profile, SESSION, "t", 2048));
        assertThrows(IllegalArgumentException.class, () -> LaunchCommandBuilder.build(JAVA, null, null, null, GAME,
                null, null, null, profile, new AuthSession("ali", "u-1", "", "", "", "", 0), "t", 2048));
        assertThrows(IllegalArgumentException.class, () -> LaunchCommandBuilder.build(JAVA, null, null, null, GAME,
                null, null, null, profile, SESSION, " ", 2048));
    }

    private static LaunchCommandBuilder.LaunchSpec build(LaunchProfile profile, int cap) {
        // The arguments are: java binary, runtime dir, natives dir, a null, game dir, main class
        // "M", asset index id "19", classpath, profile, session, token, memory cap.
        return LaunchCommandBuilder.build(JAVA, new File("/rt"), new File("/natives"), null, GAME, "M", "19",
                Collections.singletonList(new File("/game/client.jar")), profile, SESSION, " gizli-token ", cap);
    }
}

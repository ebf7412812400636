package co.callavan.xbackup.cli;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The command-line restore as its users start it: java -jar xBackup.jar. */
class MainIT {

    private static Process run(String... arguments) throws Exception {
        String[] command = new String[arguments.length + 3];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        command[1] = "-jar";
        command[2] = Path.of("target", "xBackup.jar").toAbsolutePath().toString();
        System.arraycopy(arguments, 0, command, 3, arguments.length);
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    @Test
    void theJarStartsTheCommandLineRestore() throws Exception {
        Process help = run("help");
        String out = new String(help.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, help.waitFor(), out);
        assertTrue(out.startsWith("xBackup's command-line restore."), out);
        Process bare = run();
        bare.getInputStream().readAllBytes();
        assertEquals(2, bare.waitFor());
    }
}

package standin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The start as the README gives it: the mod loaded through its @Mod class, then played from the console. */
class ConsoleStartTest {
    @Test
    void theConsoleRunsACommandAndSavesTheOpenScreen(@TempDir Path runDir) throws Exception {
        Console console = new Console(Launcher.start(runDir), runDir);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            for (String line : new String[] {"join Ann", "/balance", "/shop", "screen shop.png"}) console.run(line);
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("[Ann] Your balance: $100"), printed.toString());
        assertTrue(Files.size(runDir.resolve("shop.png")) > 0);
    }
}

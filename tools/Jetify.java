// Rewrites a library jar written for the old Android support library to the AndroidX names, with
// Jetifier (what the Android Gradle plugin's android.enableJetifier does), and unpacks it over a
// class folder. Run by the build: java -cp <Jetifier> tools/Jetify.java LIBRARY_JAR CLASS_DIR
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Jetify {
    public static void main(String[] args) throws Exception {
        File library = new File(args[0]);
        // Only a fresh temporary path is needed here: the empty file that createTempFile makes is
        // deleted at once, so the jar that Jetifier writes later is the only thing at that path.
        File jetified = File.createTempFile("jetified", ".jar");
        jetified.delete();
        // The Processor uses Jetifier's default mapping configuration; the flags and the null
        // argument are passed as they stand.
        Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, false, false, false, null);
        // The library jar (args[0]) is the only input, and its rewritten copy is written to the
        // temporary jar.
        processor.transform2(Collections.singleton(new FileMapping(library, jetified)), false, false);
        Path classes = Path.of(args[1]);
        try (ZipFile zip = new ZipFile(jetified)) {
            // Directory entries are skipped because createDirectories makes each file's parent
            // folders. REPLACE_EXISTING lets a rewritten class overwrite a class of the same name
            // already in the class folder.
            for (ZipEntry entry : Collections.list(zip.entries())) {
                if (entry.isDirectory()) {
                    continue;
                }
                Path target = classes.resolve(entry.getName());
                Files.createDirectories(target.getParent());
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // The temporary jar is removed once its entries are unpacked.
        jetified.delete();
        System.out.println("jetify: " + library.getParentFile().getName() + " rewritten to AndroidX names");
    }
}

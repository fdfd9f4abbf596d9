// Build step: jetifies the AAR args[0] into args[1], as the Android build does for a library written
// against the support library, so that its classes and layouts call androidx instead.
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import com.android.tools.build.jetifier.processor.TimestampsPolicy;
import java.io.File;
import java.util.Set;

public class Jetify {
    public static void main(String[] args) {
        Processor.Companion.createProcessor4(ConfigParser.INSTANCE.loadDefaultConfig(), false, false, false,
                false, false, null, TimestampsPolicy.Companion.getKEEP_PREVIOUS())
            .transform2(Set.of(new FileMapping(new File(args[0]), new File(args[1]))), false, false);
    }
}

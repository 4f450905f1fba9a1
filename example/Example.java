import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.vfile.DefaultLemonEngine;
import com.teldatro.kernel.shared.vfile.LemonEngine;
import com.teldatro.kernel.shared.vmq.VFileBasedPubSub;

import java.util.List;

/**
 * Stores a document in a Lemon engine and passes one message through the file-backed queue, both
 * in the folder given as the first argument.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // Without an argument everything goes under this folder: the engine in engine, the queue
        // in queue.
        String dir = args.length > 0 ? args[0] : "/tmp/teldatro-example";

        DefaultLemonEngine engine = new DefaultLemonEngine(dir + "/engine");
        try {
            engine.put("user:1", Util.mapOf("name", "Ada", "visits", 1));
            LemonEngine.GetResult doc = engine.get("user:1");
            System.out.println("document: " + doc.value());
        } finally {
            // Closed in finally so the engine is released even when put or get throws.
            engine.close();
        }

        try (VFileBasedPubSub pubSub = VFileBasedPubSub.pubSub(dir + "/queue")) {
            pubSub.configureTopic("greetings", VFileBasedPubSub.TopicConf.from(1));
            // offer returns a boxed Long, so a null offset would throw NullPointerException when
            // unboxed below.
            Long offset = pubSub.offer("greetings", "hello");
            // poll reads the records after the offset it is given, the last one consumed
            List<? extends VFileBasedPubSub.Record> records = pubSub.poll("greetings", 0, offset - 1, 1);
            // get(0) throws IndexOutOfBoundsException when poll returns no record.
            System.out.println("message: " + records.get(0).data() + " at offset " + offset);
        }
    }
}

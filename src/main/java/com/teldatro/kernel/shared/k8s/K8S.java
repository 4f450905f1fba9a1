/*
 * Reads Kubernetes pod facts from configuration, with each key first remapped through an optional
 * alias setting. podStat gathers the four keys in keyList into a map, and podSeq parses the
 * numeric suffix of the pod name.
 */
package com.teldatro.kernel.shared.k8s;

import com.teldatro.kernel.shared.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface K8S {

    List<String> keyList = Collections.unmodifiableList(INIT.init());

    class INIT {
        static List<String> init() {
            List<String> keyList = new ArrayList<>();
            keyList.add("KUBERNETES_POD_IP");
            keyList.add("KUBERNETES_POD_NAMESPACE");
            keyList.add("KUBERNETES_POD_UID");
            keyList.add("KUBERNETES_POD_NAME");
            return keyList;
        }
    }

    static String podName() {
        return podValueAtKey("KUBERNETES_POD_NAME");
    }

    static String podNamespace() {
        return podValueAtKey("KUBERNETES_POD_NAMESPACE");
    }

    static String podValueAtKey(String key) {
        // Reads SHARED_JDK8_KEY_<key> to learn which setting name holds the value, falling back to
        // the key itself; the second lookup yields null when that setting is absent.
        String podKey = Config.ConfigPriority.option().getString("SHARED_JDK8_KEY_" + key, key);
        return Config.ConfigPriority.option().getString(podKey, null);
    }

    static Map<String, String> podStat() {
        Map<String, String> data = new HashMap<>();
        for (String key : keyList) {
            data.put(key, podValueAtKey(key));
        }
        return data;
    }

    static int podSeq() {
        String podName = podName();
        // Takes the text after the last dash, so worker-3 gives 3; with no dash the whole name is
        // parsed, and a null name or non-numeric suffix throws.
        String seqStr = podName.substring(podName.lastIndexOf("-") + 1);
        return Integer.parseInt(seqStr);
    }

    static int podSeq(int defaultVal) {
        try {
            // Any exception from podSeq, such as a missing pod name or an unparsable suffix,
            // yields defaultVal instead.
            return podSeq();
        } catch (Exception e) {
            return defaultVal;
        }
    }
}

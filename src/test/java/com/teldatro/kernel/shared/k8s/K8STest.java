/*
 * Tests K8S, which reads pod details from keys named like the Kubernetes pod variables; the tests
 * set them as system properties and clear them after each test.
 */
package com.teldatro.kernel.shared.k8s;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class K8STest {

    /**
     * Every key a test sets, so clear() can remove them all after each test.
     */
    static final String[] KEYS = {"KUBERNETES_POD_IP", "KUBERNETES_POD_NAMESPACE", "KUBERNETES_POD_UID",
            "KUBERNETES_POD_NAME", "SHARED_JDK8_KEY_KUBERNETES_POD_NAME", "MY_POD"};

    @AfterEach
    void clear() {
        for (String key : KEYS) {
            System.clearProperty(key);
        }
    }

    @Test
    void podNameNamespaceStatAndSeqFromThePodKeys() {
        System.setProperty("KUBERNETES_POD_IP", "10.0.0.7");
        System.setProperty("KUBERNETES_POD_NAMESPACE", "prod");
        System.setProperty("KUBERNETES_POD_UID", "uid-1");
        System.setProperty("KUBERNETES_POD_NAME", "lemon-worker-12");
        assertEquals("lemon-worker-12", K8S.podName());
        assertEquals("prod", K8S.podNamespace());
        // podSeq parses the number at the end of the pod name: lemon-worker-12 gives 12.
        assertEquals(12, K8S.podSeq());
        assertEquals(12, K8S.podSeq(-1));
        Map<String, String> stat = K8S.podStat();
        // podStat holds the four pod keys set above and nothing else.
        assertEquals(4, stat.size());
        assertEquals("10.0.0.7", stat.get("KUBERNETES_POD_IP"));
        assertEquals("uid-1", stat.get("KUBERNETES_POD_UID"));
        assertEquals("lemon-worker-12", stat.get("KUBERNETES_POD_NAME"));
    }

    @Test
    void keyOverrideAndBadNames() {
        System.setProperty("KUBERNETES_POD_NAME", "api-1");
        // SHARED_JDK8_KEY_KUBERNETES_POD_NAME names another key to read the pod name from, here
        // MY_POD, which wins over KUBERNETES_POD_NAME.
        System.setProperty("SHARED_JDK8_KEY_KUBERNETES_POD_NAME", "MY_POD");
        System.setProperty("MY_POD", "other-5");
        assertEquals("other-5", K8S.podName());
        assertEquals(5, K8S.podSeq());
        System.setProperty("MY_POD", "no-number");
        // With no number at the end of the name, podSeq() throws NumberFormatException while
        // podSeq(-1) returns the given fallback.
        assertThrows(NumberFormatException.class, K8S::podSeq);
        assertEquals(-1, K8S.podSeq(-1));
    }
}

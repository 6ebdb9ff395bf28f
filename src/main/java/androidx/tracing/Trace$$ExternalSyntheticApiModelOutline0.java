/*
 * Static factory methods that each build a new platform object through its constructor and return
 * it: measurement and topics request builders, a class loader and a priority queue. No state is
 * shared, so calls are independent and may come in any order; three methods have empty bodies.
 */
package androidx.tracing;

import android.adservices.measurement.DeletionRequest;
import android.adservices.measurement.WebSourceParams;
import android.adservices.topics.GetTopicsRequest;
import android.net.Uri;

import dalvik.system.DelegateLastClassLoader;

import java.util.Comparator;
import java.util.PriorityQueue;

public final class Trace$$ExternalSyntheticApiModelOutline0 {
    public static DeletionRequest.Builder m() {
        return new DeletionRequest.Builder();
    }

    public static WebSourceParams.Builder m(Uri uri) {
        return new WebSourceParams.Builder(uri);
    }

    public static GetTopicsRequest.Builder m_2() {
        return new GetTopicsRequest.Builder();
    }

    /**
     * The returned loader looks in the given path before asking its parent.
     */
    public static DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    /**
     * A null comparator gives natural ordering.
     */
    public static PriorityQueue m(Comparator comparator) {
        return new PriorityQueue(comparator);
    }

    public static void m_3() {
    }

    public static void m$1() {
    }

    public static void m$2() {
    }
}

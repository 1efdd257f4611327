/*
 * Browses the local network over DNS-SD for the service type below, turns each found service into
 * a name and an HTTP URL, and reports the whole current set to one listener whenever it changes.
 * Discovery callbacks queue found services, and resolveNext starts one resolve at a time, with the
 * resolving flag as the gate. Each resolve callback clears that flag and pulls the next entry. All
 * shared maps and the queue are guarded by this object's monitor. Snapshots are copied under the
 * lock, and the listener is called after the lock is released. start must precede any results, and
 * stop or restart clear everything, including pending retries.
 */
package uk.co.lorsalio.wingcontrol;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds WING Control Macs on the LAN through NSD and resolves each to an HTTP address.
 *
 * <p>Resolves are strictly serialised behind one queue, and a failed resolve is retried a few
 * times with a growing delay.
 */
final class MacFinder {

    static final String SERVICE_TYPE = "_wingcontrol._tcp";

    /** Resolve attempts per service before it is given up on. */
    private static final int MAX_RESOLVE_TRIES = 4;

    /**
     * Receives fresh list copies, so the receiver may keep or change them. The calls come from
     * whatever thread ran the triggering NSD callback or stop.
     */
    interface Listener {
        /** Called with the current set; empty when nothing is advertising. */
        void onMacs(List<Mac> macs);
    }

    /** Snapshot of one advertising Mac: its service name and page URL. */
    static final class Mac {
        final String name;
        final String url;
        Mac(String name, String url) { this.name = name; this.url = url; }
    }

    private final NsdManager nsd;
    private final WifiManager wifi;
    private final Listener listener;
    /**
     * Delayed resolve retries are posted here on the main looper, so stopLocked can drop all of
     * them at once with removeCallbacksAndMessages.
     */
    private final Handler later = new Handler(Looper.getMainLooper());

    /**
     * Keyed by service name, so a Mac that re-resolves replaces its entry in place and keeps its
     * position in the reported order.
     */
    private final Map<String, Mac> found = new LinkedHashMap<>();
    private final ArrayDeque<NsdServiceInfo> toResolve = new ArrayDeque<>();
    /**
     * Counts consecutive failed resolves per service name. A successful resolve, stop and restart
     * reset the count.
     */
    private final Map<String, Integer> failures = new LinkedHashMap<>();
    /**
     * True while one resolveService call is outstanding. It is cleared in both resolve callbacks
     * and when resolveService throws.
     */
    private boolean resolving;

    private NsdManager.DiscoveryListener discovery;
    private WifiManager.MulticastLock multicast;

    MacFinder(Context context, Listener listener) {
        this.nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        this.wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.listener = listener;
    }

    /** Start browsing. Does nothing while already browsing. */
    synchronized void start() {
        if (discovery != null) return;

        // Multicast DNS needs the Wi-Fi multicast lock, or a number of tablets never deliver it.
        try {
            if (wifi != null) {
                multicast = wifi.createMulticastLock("wing-control");
                // With reference counting off, the single release in stopLocked frees the lock
                // however often it was acquired.
                multicast.setReferenceCounted(false);
                multicast.acquire();
            }
        } catch (RuntimeException ignore) {
            multicast = null;
        }

        NsdManager.DiscoveryListener d = new NsdManager.DiscoveryListener() {
            @Override public void onStartDiscoveryFailed(String serviceType, int error) {
                // Passes its own identity so that a late failure from an older listener cannot
                // clear a newer one that start has since installed.
                stopped(this);
            }
            @Override public void onStopDiscoveryFailed(String serviceType, int error) { }
            @Override public void onDiscoveryStarted(String serviceType) { }
            @Override public void onDiscoveryStopped(String serviceType) { }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                synchronized (MacFinder.this) {
                    toResolve.add(service);
                    resolveNext();
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo service) {
                List<Mac> list;
                synchronized (MacFinder.this) {
                    // Lost services that never resolved are not in found, so they produce no
                    // callback.
                    if (found.remove(service.getServiceName()) == null) return;
                    list = new ArrayList<>(found.values());
                }
                listener.onMacs(list);
            }
        };
        // Assigned before discovery begins, so resolved's discovery check and stopped's identity
        // check see this listener from the first callback on.
        discovery = d;

        try {
            nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, d);
        } catch (RuntimeException e) {
            // Discovery could not start.
            stopped(d);
        }
    }

    /** Stop browsing and release the multicast lock. Idempotent. */
    void stop() {
        boolean had;
        synchronized (this) {
            // Recorded before clearing, so the listener hears an empty list only when something
            // was actually being shown.
            had = !found.isEmpty();
            stopLocked();
        }
        if (had) listener.onMacs(new ArrayList<>());
    }

    private void stopLocked() {
        later.removeCallbacksAndMessages(null);
        found.clear();
        failures.clear();
        if (discovery != null) {
            try { nsd.stopServiceDiscovery(discovery); } catch (RuntimeException ignore) { }
            discovery = null;
        }
        toResolve.clear();
        if (multicast != null && multicast.isHeld()) multicast.release();
        multicast = null;
    }

    /** Stop and start again. */
    void restart() {
        stop();
        // The listener always gets an empty list before browsing resumes, even when stop reported
        // nothing.
        listener.onMacs(new ArrayList<>());
        start();
    }

    /** The current set. */
    synchronized List<Mac> current() {
        return new ArrayList<>(found.values());
    }

    // ---- resolving: at most one at a time ----

    private synchronized void stopped(NsdManager.DiscoveryListener which) {
        if (discovery == which) {
            discovery = null;
            // Nothing browses under this lock any more, and the next start makes a new one.
            if (multicast != null && multicast.isHeld()) multicast.release();
            multicast = null;
        }
    }

    /**
     * Callers must hold the monitor. If resolveService throws, that service is dropped without
     * counting a failure, and the next queued one is tried straight away.
     */
    private void resolveNext() {
        if (resolving || toResolve.isEmpty()) return;
        resolving = true;
        final NsdServiceInfo info = toResolve.poll();
        try {
            nsd.resolveService(info, new NsdManager.ResolveListener() {
                @Override public void onResolveFailed(NsdServiceInfo svc, int error) { failed(info); }
                @Override public void onServiceResolved(NsdServiceInfo svc) { resolved(svc); }
            });
        } catch (RuntimeException e) {
            resolving = false;
            resolveNext();
        }
    }

    private void failed(NsdServiceInfo info) {
        synchronized (this) {
            resolving = false;
            String name = info.getServiceName();
            // Retry delays grow by one second per failure: 1000 ms after the first, 2000 ms after
            // the second, 3000 ms after the third. The fourth failure reaches MAX_RESOLVE_TRIES
            // and is not retried.
            int tries = failures.getOrDefault(name, 0) + 1;
            failures.put(name, tries);
            if (tries < MAX_RESOLVE_TRIES && discovery != null) {
                later.postDelayed(() -> {
                    synchronized (MacFinder.this) {
                        // Checked again because stop may run between posting and running.
                        // stopLocked normally removes the callback, but this keeps a stopped
                        // finder from resuming resolves.
                        if (discovery == null) return;
                        toResolve.add(info);
                        resolveNext();
                    }
                }, tries * 1000L);
            }
            // The next queued service starts now, without waiting for this one's retry delay.
            resolveNext();
        }
    }

    private void resolved(NsdServiceInfo info) {
        List<Mac> changed = null;
        synchronized (this) {
            resolving = false;
            String name = info == null ? null : info.getServiceName();
            String host = info == null ? null : hostOf(info);
            // Only an IPv4 address and a port make a usable Mac.
            if (host != null && info.getPort() > 0 && discovery != null) {
                failures.remove(name);
                found.put(name, new Mac(name, "http://" + host + ":" + info.getPort() + "/"));
                changed = new ArrayList<>(found.values());
            }
            resolveNext();
        }
        if (changed != null) listener.onMacs(changed);
    }

    private static String hostOf(NsdServiceInfo info) {
        List<InetAddress> all = new ArrayList<>();
        // On API 34 and later, every advertised address is checked first. The first IPv4 address
        // wins, and a service with only IPv6 addresses yields null and is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            all.addAll(info.getHostAddresses());
        }
        if (info.getHost() != null) all.add(info.getHost());
        for (InetAddress address : all) {
            if (address instanceof Inet4Address) return address.getHostAddress();
        }
        return null;
    }
}

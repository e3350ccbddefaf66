package com.ixdevio.stuff_from_passport_lib.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.Volley;
import com.ixdevio.stuff_from_passport_lib.api.PassportApplication;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import com.squareup.picasso.Picasso;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * Process-wide holder of the Volley queues, the Otto bus and Picasso. The queues and Picasso are
 * made from the application context the first time they are asked for.
 *
 * Building the instance installs a java.net CookieManager (ACCEPT_ALL) as the default
 * CookieHandler, unless one is already installed. Volley's HurlStack reads the default handler on
 * every connection, so a later replacement (PassportServer.clearCookies) is picked up as well.
 */
public class VolleyBall {

    private static VolleyBall instance = null;

    private final Context context;
    private final Bus bus;
    private RequestQueue queue = null;
    private RequestQueue hackQueue = null;
    private Picasso picasso = null;

    public static synchronized VolleyBall getInstance() {
        if (instance == null) {
            instance = new VolleyBall(PassportApplication.getContext());
        }
        return instance;
    }

    private VolleyBall(Context context) {
        this.context = context;
        if (!(CookieHandler.getDefault() instanceof CookieManager)) {
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        }
        bus = new MainThreadBus();
    }

    public synchronized RequestQueue getQueue() {
        if (queue == null) {
            queue = Volley.newRequestQueue(context);
        }
        return queue;
    }

    /**
     * A second queue, used for the multipart node uploads so they do not hold up the threads of
     * the main queue. Nothing it carries is cached.
     */
    public synchronized RequestQueue getHackDontUseQueue() {
        if (hackQueue == null) {
            hackQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            hackQueue.start();
        }
        return hackQueue;
    }

    public Bus getBus() {
        return bus;
    }

    public synchronized Picasso getAPicasso() {
        if (picasso == null) {
            picasso = Picasso.with(context);
        }
        return picasso;
    }

    /**
     * Registration works from any thread. Events posted off the main thread are handed to the
     * main thread, so subscribers always run there.
     */
    private static class MainThreadBus extends Bus {
        private final Handler handler = new Handler(Looper.getMainLooper());

        MainThreadBus() {
            super(ThreadEnforcer.ANY);
        }

        @Override
        public void post(final Object event) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                super.post(event);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        MainThreadBus.super.post(event);
                    }
                });
            }
        }
    }
}

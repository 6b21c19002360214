/*
 * Gives EventBus a prebuilt table of the methods each subscriber class receives events on, so
 * registration can read it instead of scanning each class at runtime. A static initializer fills a
 * map from subscriber class to its method list once, when the class loads, and getSubscriberInfo
 * answers lookups from that map. Each entry names an overloaded onMessageEvent method by its event
 * parameter type and, where one is given, the thread it runs on.
 */
package com.obdavan.gopherMonitor;

import com.obdavan.gopherMonitor.fragments.GopherCamFragment;
import com.obdavan.gopherMonitor.fragments.MonitorFragment;
import com.obdavan.gopherMonitor.fragments.PanelSetupFragment;
import com.obdavan.gopherMonitor.fragments.PanelSetupLoaded;
import com.obdavan.gopherMonitor.fragments.PanelViewerFragment;
import com.obdavan.gopherMonitor.fragments.PermissionsFragment;
import com.obdavan.gopherMonitor.fragments.ReceiveButtonNames;
import com.obdavan.gopherMonitor.fragments.RequestButtonNames;
import com.obdavan.gopherMonitor.fragments.RequestNewImage;
import com.obdavan.gopherMonitor.fragments.RequestPushButton;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

/** Index of EventBus subscriber methods, looked up per subscriber class. */
public class MyEventBusIndex implements SubscriberInfoIndex {
    /**
     * Keyed by the exact subscriber class. It is written only in the static block below and only
     * read after that.
     */
    private static final Map<Class<?>, SubscriberInfo> SUBSCRIBER_INDEX;

    static {
        SUBSCRIBER_INDEX = new HashMap<Class<?>, SubscriberInfo>();

        // Only the header event is delivered on the main thread. The frame and stop entries give
        // no thread mode, so EventBus uses its default posting mode and runs them on whichever
        // thread posts the event. The true flag lets EventBus also consult entries for
        // superclasses.
        putIndex(new SimpleSubscriberInfo(GopherCamFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onMessageEvent", IvfFileHeaderReceived.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onMessageEvent", IvfVideoFrameReceived.class),
            new SubscriberMethodInfo("onMessageEvent", IvfVideoStopReceived.class),
        }));

        // Entries are matched by method name and event parameter type, so renaming onMessageEvent
        // or changing its parameter in a subscriber needs the matching line here changed too.
        putIndex(new SimpleSubscriberInfo(MonitorFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onMessageEvent", ReceiveButtonNames.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onMessageEvent", GopherMonitorServiceServerError.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onMessageEvent", GopherMonitorServiceStopped.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onMessageEvent", PanelSetup.SignalSetupChange.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onMessageEvent", PanelSetupLoaded.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onMessageEvent", ServiceChangedAppMute.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(SoundHandler.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onMessageEvent", PanelSetup.SignalSetupChange.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(PanelViewerFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onMessageEvent", PanelSetup.SignalSetupChange.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onMessageEvent", ImageLoaded.class, ThreadMode.MAIN),
        }));

        putIndex(new SimpleSubscriberInfo(PermissionsFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onMessageEvent", GopherMonitorServiceStopped.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onMessageEvent", GopherMonitorServiceStarted.class, ThreadMode.MAIN),
        }));

        // Of these eleven entries only SignalChange runs on the main thread; the other ten run on
        // whatever thread posted the event.
        putIndex(new SimpleSubscriberInfo(GopherMonitorService.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onMessageEvent", RequestAutoFocus.class),
            new SubscriberMethodInfo("onMessageEvent", RequestSetFocus.class),
            new SubscriberMethodInfo("onMessageEvent", SignalChange.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onMessageEvent", SubscriptionMessage.class),
            new SubscriberMethodInfo("onMessageEvent", InsertSignalSetup.class),
            new SubscriberMethodInfo("onMessageEvent", NewPanelSetup.class),
            new SubscriberMethodInfo("onMessageEvent", DeleteSignalSetup.class),
            new SubscriberMethodInfo("onMessageEvent", UpdateSignalSetup.class),
            new SubscriberMethodInfo("onMessageEvent", RequestNewImage.class),
            new SubscriberMethodInfo("onMessageEvent", RequestPushButton.class),
            new SubscriberMethodInfo("onMessageEvent", RequestButtonNames.class),
        }));

        // All five events for this subscriber are delivered on the main thread.
        putIndex(new SimpleSubscriberInfo(PanelSetupFragment.class, true, new SubscriberMethodInfo[] {
            new SubscriberMethodInfo("onMessageEvent", PanelSetup.SignalSetupChange.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onMessageEvent", ImageLoaded.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onMessageEvent", InsertedSignalSetup.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onMessageEvent", FocusChanged.class, ThreadMode.MAIN),
            new SubscriberMethodInfo("onMessageEvent", Measurement.class, ThreadMode.MAIN),
        }));

    }

    /**
     * Stores the entry under the class the info reports. Adding the same class twice would replace
     * the earlier entry rather than merge the two method lists.
     */
    private static void putIndex(SubscriberInfo info) {
        SUBSCRIBER_INDEX.put(info.getSubscriberClass(), info);
    }

    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        // A class with no entry, including a subclass of an indexed class, yields null, which
        // tells EventBus the index holds nothing for that class. Both branches return the map's
        // result unchanged.
        SubscriberInfo info = SUBSCRIBER_INDEX.get(subscriberClass);
        if (info != null) {
            return info;
        } else {
            return null;
        }
    }
}

// Stand-in for the Alipay IoT BPaaS SDK's component factory: records the component views removed.
package com.alipay.iot.bpaas.api.component;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ComponentFactory {
    private static final ComponentFactory INSTANCE = new ComponentFactory();
    public final List<String> removed = new CopyOnWriteArrayList<>();

    public static ComponentFactory getInstance() {
        return INSTANCE;
    }

    public void removeComponentView(String name) {
        removed.add(name);
    }
}

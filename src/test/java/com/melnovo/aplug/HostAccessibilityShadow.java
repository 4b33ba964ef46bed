package com.melnovo.aplug;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccessibilityService;

/** The host's side of a connected accessibility service: it keeps the service info the system hands over. */
@Implements(AccessibilityService.class)
public class HostAccessibilityShadow extends ShadowAccessibilityService {
    private AccessibilityServiceInfo info;

    @Implementation
    protected AccessibilityServiceInfo getServiceInfo() {
        return info;
    }

    @Implementation
    protected void setServiceInfo(AccessibilityServiceInfo info) {
        this.info = info;
    }
}

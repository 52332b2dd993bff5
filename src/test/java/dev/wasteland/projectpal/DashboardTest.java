package dev.wasteland.projectpal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DashboardTest {
    @Test
    void sessionIsReady() {
        Dashboard dashboard = new Dashboard();
        assertEquals("ready", Dashboard.text(dashboard.call("getSessionStatus"), "state"));
    }
}

package com.elrezo.economy.api;

/** Stands in for another mod's addon; listed in the test resources' META-INF/services. */
public class SampleAddon implements MiguelEconomyAddon {
    @Override
    public String id() {
        return "sample_addon";
    }

    @Override
    public String name() {
        return "Sample Addon";
    }

    @Override
    public String version() {
        return "1.2.0";
    }
}

// Stand-in for Play Core's install request: the feature modules to install.
package com.google.android.play.core.splitinstall;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Play Core's class, this stub has no getModuleNames and no language requests.
 */
public class SplitInstallRequest {
    final List<String> moduleNames;

    private SplitInstallRequest(List<String> moduleNames) {
        this.moduleNames = moduleNames;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public String toString() {
        return "SplitInstallRequest{modules=" + moduleNames + "}";
    }

    public static class Builder {
        private final List<String> moduleNames = new ArrayList<>();

        public Builder addModule(String moduleName) {
            moduleNames.add(moduleName);
            return this;
        }

        public SplitInstallRequest build() {
            return new SplitInstallRequest(new ArrayList<>(moduleNames));
        }
    }
}

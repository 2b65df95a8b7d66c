#!/bin/bash
# Builds the plug-in and the Java IDE product (ide/), starts the CRM server stand-in, then the IDE
# on $DISPLAY (e.g. `xvfb-run -a ./start-ide.sh`). Extra arguments go to Maven (e.g. -o).
set -e
cd "$(dirname "$0")"
WS="${WORKSPACE:-$PWD/workspace}"

./mvn39 -B -DskipTests -Dosgi.platform=gtk.linux.$(uname -m) clean verify "$@"

# the CRM server stand-in, stopped when the IDE exits
java stubs/server/CrmServer.java 8089 crm-data &
trap "kill $! 2>/dev/null" EXIT

echo "Workspace: $WS (log: $WS/.metadata/.log)"
IDE=ide/target/products/com.project.ide/linux/gtk/$(uname -m)
java -jar "$IDE"/plugins/org.eclipse.equinox.launcher_*.jar -data "$WS" \
  -pluginCustomization ide/plugin_customization.ini

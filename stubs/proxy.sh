#!/usr/bin/env bash
# Builds the plugin jar and starts it on the stand-in proxy (stubs/bungeecord), which reads typed lines.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -ntp -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
mkdir -p target/proxy/plugins
cp target/AlonsoBungeeStaffLite-*.jar target/proxy/plugins/
exec java @stubs/spigotmc/jvm.args -cp "target/test-classes:$(cat target/classpath.txt)" standin.StandInProxy target/proxy/plugins

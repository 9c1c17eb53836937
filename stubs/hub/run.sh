#!/usr/bin/env bash
# Runs TestConnetion against the hub stand-in (stubs/hub/HubStub.java), then stops the stand-in.
#   bash stubs/hub/run.sh [TestConnetion arguments]     default: channel=BANK1
#   HUB_ONLY=1 bash stubs/hub/run.sh                    starts the stand-in alone, until Ctrl-C
# HUB_PORT (default 8443) sets the port. The client's configuration is copied from
# stubs/hub/client to target/hub-run, since SecurityConfig rewrites it when it encrypts.
set -euo pipefail
cd "$(dirname "$0")/../.."
port=${HUB_PORT:-8443}
if [ ! -f target/ixlevik-pe-client-0.9.0.jar ] || [ ! -f target/classpath.txt ]; then
  mvn -B -q -DskipTests package
  mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.6.1:build-classpath -Dmdep.outputFile=target/classpath.txt
fi
cp=target/ixlevik-pe-client-0.9.0.jar:$(cat target/classpath.txt)
hub=(java -cp "$cp" -Dcom.ixlevik.config.dir=stubs/hub/conf stubs/hub/HubStub.java "$port")
if [ -n "${HUB_ONLY:-}" ]; then exec "${hub[@]}"; fi

rm -rf target/hub-run && mkdir -p target/hub-run && cp stubs/hub/client/* target/hub-run/
sed -i "s#^BASE_URL=.*#BASE_URL=https://localhost:$port/pe#" target/hub-run/client-config.properties
"${hub[@]}" > target/hub-run/hub.log 2>&1 &
hub_pid=$!
trap 'kill $hub_pid 2>/dev/null' EXIT
for _ in $(seq 100); do grep -q "HUB LISTENING" target/hub-run/hub.log && break; sleep 0.2; done
java -cp "$cp" -Dcom.ixlevik.config.dir=target/hub-run com.ixlevik.pe.client.TestConnetion "${@:-channel=BANK1}"

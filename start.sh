#!/usr/bin/env bash
# The app's start: builds it if it is not built, starts the update server stand-in, then launches
# the app under Robolectric (Start) with the JVM pointed at the stand-in. The page's calls come on
# standard input, one a line; see README.md.
set -euo pipefail
cd "$(dirname "$0")"
if [ ! -f target/classpath.txt ] || [ ! -f target/test-classes/app/grimm/staff/Start.class ]; then
    mvn -q -DskipTests test-compile >&2
fi
bash stubs/update-server/up.sh
exec java -Drobolectric.usePreinstrumentedJars=false \
    -Djdk.net.hosts.file=stubs/update-server/hosts \
    -Djavax.net.ssl.trustStore=stubs/update-server/out/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" app.grimm.staff.Start

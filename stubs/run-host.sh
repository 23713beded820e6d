#!/bin/sh
# Starts the program in its host stand-in (stubs/java/org/brirotix/volteims/FrameworkHost.java),
# which reads host commands from standard input. Run from the project folder.
set -e
mvn -q -B process-test-classes </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false -Dorg.robolectric.packagesToNotAcquire=org.newsclub \
    -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/host-classpath.txt)" \
    org.junit.runner.JUnitCore org.brirotix.volteims.FrameworkHost

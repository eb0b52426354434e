#!/bin/sh
# Stand-in for the web server's start script on Linux: runs the web stand-in in the background.
stubs=$(cd "$(dirname "$0")/../.." && pwd)
mkdir -p "$stubs/state"
java "$stubs/ServiceStandIn.java" web </dev/null >"$stubs/state/tomcat.log" 2>&1 &
echo $! >"$stubs/state/tomcat.pid"

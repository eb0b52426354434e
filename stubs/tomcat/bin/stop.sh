#!/bin/sh
# Stand-in for the web server's stop script on Linux: ends the web stand-in that start.sh started.
state=$(cd "$(dirname "$0")/../.." && pwd)/state
[ -f "$state/tomcat.pid" ] && kill "$(cat "$state/tomcat.pid")" 2>/dev/null
rm -f "$state/tomcat.pid"

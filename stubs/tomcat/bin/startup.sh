#!/bin/sh
# Stand-in for the web server's start script on Mac: the same as start.sh.
exec "$(dirname "$0")/start.sh"

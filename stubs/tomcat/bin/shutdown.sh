#!/bin/sh
# Stand-in for the web server's stop script on Mac: the same as stop.sh.
exec "$(dirname "$0")/stop.sh"

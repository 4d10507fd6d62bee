#!/usr/bin/env bash
# Stops the stand-ins that stubs/start.sh started, by the pid it recorded.
cd "$(dirname "$0")"
if [ -f .work/pid ]; then
    kill "$(cat .work/pid)" 2>/dev/null && echo "stand-ins stopped"
    rm -f .work/pid
fi

#!/bin/sh
# Prepares this machine for the build and the stand-ins: Debian's aapt and framework resources,
# and the loopback alias 127.0.0.2 that the speaker stand-in listens on.
set -e
if ! command -v aapt >/dev/null 2>&1 || ! command -v ip >/dev/null 2>&1 \
        || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq
    apt-get install -y -qq aapt android-framework-res iproute2
fi
if ! ip addr show dev lo | grep -q '127\.0\.0\.2/'; then
    ip addr add 127.0.0.2/8 dev lo
fi

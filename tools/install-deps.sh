#!/usr/bin/env bash
# Installs what the build needs from Debian when missing: aapt and the framework resources it links
# against, and OpenSSL's headers for the native-lib stand-in.
set -e
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] \
        || ! dpkg -s libssl-dev >/dev/null 2>&1 || ! command -v gcc >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res libssl-dev gcc unzip >/dev/null
fi

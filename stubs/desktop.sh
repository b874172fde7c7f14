#!/usr/bin/env bash
# Stand-in desktop for this Linux machine, not part of Water Warner: runs COMMAND... inside Xvfb
# with a system tray (trayer) and a D-Bus session bus. Its folder ($WATERWARNER_DESKTOP, by
# default /tmp/waterwarner-desktop) gets a stand-in browser, the http and https handler, that
# appends each URL it is given to urls.txt, and ALSA's default device, which writes played sound
# to sound.raw. Installs its Debian packages when they are missing.
set -u
dir=${WATERWARNER_DESKTOP:-/tmp/waterwarner-desktop}
missing=$(for package in xvfb trayer dbus-daemon gvfs-backends libgtk-3-0 libasound2; do
	dpkg -s $package >/dev/null 2>&1 || echo $package
done)
if [ -n "$missing" ]; then
	apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing || exit 1
fi

mkdir -p "$dir/applications"
rm -f "$dir/urls.txt" "$dir/sound.raw"
printf '#!/bin/sh\necho "$1" >> "%s/urls.txt"\n' "$dir" > "$dir/browser.sh"
chmod +x "$dir/browser.sh"
printf '[Desktop Entry]\nType=Application\nName=Stand-in browser\nExec=%s/browser.sh %%u\nMimeType=x-scheme-handler/http;x-scheme-handler/https;\n' \
	"$dir" > "$dir/applications/stand-in-browser.desktop"
printf '[Default Applications]\nx-scheme-handler/http=stand-in-browser.desktop\nx-scheme-handler/https=stand-in-browser.desktop\n' \
	> "$dir/mimeapps.list"
printf '</usr/share/alsa/alsa.conf>\npcm.!default { type file slave.pcm "null" file "%s/sound.raw" format "raw" }\n' \
	"$dir" > "$dir/asound.conf"
export XDG_DATA_HOME=$dir XDG_CONFIG_HOME=$dir ALSA_CONFIG_PATH=$dir/asound.conf

number=99
while [ -e /tmp/.X$number-lock ]; do
	number=$((number + 1))
done
export DISPLAY=:$number
echo "desktop: DISPLAY=$DISPLAY, folder $dir" >&2
Xvfb $DISPLAY -screen 0 1024x768x24 -nolisten tcp >"$dir/xvfb.log" 2>&1 &
xvfb=$!
for i in $(seq 100); do
	[ -e /tmp/.X11-unix/X$number ] && break
	sleep 0.1
done
trayer --edge bottom --align right --widthtype request --height 24 >"$dir/trayer.log" 2>&1 &
tray=$!
trap 'kill $tray $xvfb 2>/dev/null' EXIT
dbus-run-session -- "$@"

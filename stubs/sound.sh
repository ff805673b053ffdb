#!/usr/bin/env bash
# Stand-in for a sound card: installs Debian's pulseaudio with its null sink and the ALSA pulse
# plugin, then starts pulseaudio when it isn't running, so that Java Sound finds a real-time
# `default` device. Recording captures what `paplay` plays into the null sink (silence otherwise);
# playback goes into the null sink.
set -e
if ! command -v pulseaudio >/dev/null || [ ! -e /etc/alsa/conf.d/99-pulse.conf ]; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq pulseaudio pulseaudio-utils libasound2-plugins >/dev/null
fi
if ! pactl info >/dev/null 2>&1; then
	pulseaudio -D --exit-idle-time=-1 --load="module-null-sink sink_name=null" 2>/dev/null || pulseaudio -D --exit-idle-time=-1
	for i in $(seq 1 50); do pactl info >/dev/null 2>&1 && break; sleep 0.2; done
fi
pactl set-default-sink null 2>/dev/null || true
pactl set-default-source null.monitor 2>/dev/null || true

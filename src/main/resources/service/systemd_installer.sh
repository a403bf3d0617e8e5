#!/bin/sh
# Installs the generated unit next to this script and starts it.
set -e
SERVICE=%s
cp "$(dirname "$0")/$SERVICE" /etc/systemd/system/
systemctl daemon-reload
systemctl enable "$SERVICE"
systemctl start "$SERVICE"

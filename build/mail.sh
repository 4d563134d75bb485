#!/bin/bash
# Starts the mail API stand-in (stubs/standin/MailServer.java) on 127.0.0.1:<port>; each message the
# support form sends is stored as <dir>/mail-N/message.txt plus its attachment, and the path printed.
# Usage: bash build/mail.sh <port> [dir]   (dir defaults to target/mail)
cd "$(dirname "$0")/.."
exec java stubs/standin/MailServer.java "${1:-8025}" "${2:-target/mail}"

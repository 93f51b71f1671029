#!/bin/sh
# The kiosk's system script: <terminal.dir>/bin/script.sh VERB [ARGS], run by ppp.LinuxConnectionManager
# and system.util.os.LinuxShellApi. Each verb does its action with the system's own tool; a verb the
# system has no tool for exits 1 with one line saying so.
verb=$1
[ $# -gt 0 ] && shift
case "$verb" in
    start-ppp) exec pon ;;
    stop-ppp) exec poff ;;
    start-vpn) exec service openvpn start ;;
    stop-vpn) exec service openvpn stop ;;
    # PARAMS: the modem's port and the command that powers it off (the software watchdog);
    # a watchdog board's channel alone has no system tool
    reboot-modem)
        if [ -c "$1" ] && [ -n "$2" ]; then
            port=$1
            shift
            printf '%s\r' "$*" > "$port"
        else
            echo "script.sh: reboot-modem $*: no system tool switches this modem off" >&2
            exit 1
        fi ;;
    # PARAMS: the reset timeout in seconds, set on the system's watchdog
    init-watchdog) exec wdctl --settimeout "$1" ;;
    # DATE: yyyyMMdd HH:mm:ss, as LinuxShellApi writes it
    set-time) exec date -s "$*" ;;
    check-disk) exec fsck -n "$(findmnt -n -o SOURCE /)" ;;
    process-list) exec ps -e ;;
    *)
        echo "script.sh: $verb: no system tool for it" >&2
        exit 1 ;;
esac

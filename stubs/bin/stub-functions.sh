# Functions shared by the stand-ins in this folder (sourced, not run): which host is this machine,
# and this machine's processes with their Windows-style image names.

# this_machine HOST: true when HOST (a leading \\ allowed) is this machine's host name, localhost,
# any 127.x.x.x address or one of this machine's own addresses (hostname -I), ignoring case.
this_machine() {
    local host="${1#\\\\}"
    host="${host,,}"
    [ "$host" = localhost ] || [[ "$host" =~ ^127\.[0-9]+\.[0-9]+\.[0-9]+$ ]] \
        || [ "$host" = "$(hostname | tr '[:upper:]' '[:lower:]')" ] \
        || { [ -n "$host" ] && [[ " $(hostname -I 2>/dev/null | tr '[:upper:]' '[:lower:]') " == *" $host "* ]]; }
}

# pids: the ids of this machine's processes, but for the calling stand-in's own.
pids() {
    local dir
    for dir in /proc/[0-9]*; do
        [ "${dir#/proc/}" != "$$" ] && echo "${dir#/proc/}"
    done
}

# image_name PID: the base name of the process's executable (its command name where that can't be
# read); fails when the process is gone.
image_name() {
    local exe
    exe=$(readlink "/proc/$1/exe" 2>/dev/null)
    if [ -n "$exe" ]; then
        exe="${exe% (deleted)}"
        echo "${exe##*/}"
    else
        cat "/proc/$1/comm" 2>/dev/null
    fi
}

# image_matches PATTERN IMAGE: compares ignoring case and a trailing .exe; PATTERN may hold * and ?.
image_matches() {
    local pattern="${1,,}" image="${2,,}"
    [[ "${image%.exe}" == ${pattern%.exe} ]]
}

#!/usr/bin/env python3
"""Stand-in TV for the installer: not a real device, a small replacement for the TVs that these
machines lack. One TV for each loopback address given, each with its own state in memory, each
speaking ADB on TCP port 5555 (shell: and sync: streams, no key prompt) and answering SSDP
searches on UDP port 1900. Shell commands are answered in Android's own output formats.

Usage: fake_tv.py ADDRESS[,OPTION...] ...
Options: model=NAME, sdk=LEVEL (default 33), notv (reports no TV features), refuse (every grant
fails), installed=APK (the TV app already installed from that file, its permissions off).
Each command that a TV runs is printed, after the line "ready".
"""
import hashlib
import queue
import re
import secrets
import shlex
import socket
import struct
import subprocess
import sys
import tempfile
import threading
import time

PACKAGE = 'cn.jalremex.tv'
LISTENER = PACKAGE + '/.RecoveryListener'
NOTIFICATIONS = 'android.permission.POST_NOTIFICATIONS'
CNXN, OPEN, OKAY, CLSE, WRTE = (int.from_bytes(name, 'little') for name in
                                (b'CNXN', b'OPEN', b'OKAY', b'CLSE', b'WRTE'))
MAX_PAYLOAD = 4096


def frame(kind, data=b''):
    """A sync protocol frame: four ASCII bytes, the little-endian length, the data."""
    return struct.pack('<4sI', kind, len(data)) + data


def badging(data):
    """Package, version and SDK levels of an apk, read with aapt; None when it is no apk."""
    with tempfile.NamedTemporaryFile(suffix='.apk') as file:
        file.write(data)
        file.flush()
        out = subprocess.run(['aapt', 'dump', 'badging', file.name], capture_output=True, text=True).stdout
    found = re.search(r"package: name='([^']*)' versionCode='([^']*)' versionName='([^']*)'", out)
    if not found:
        return None
    levels = [re.search(rf"{key}:'([0-9]+)'", out) for key in ('sdkVersion', 'targetSdkVersion')]
    return found.groups() + tuple(level.group(1) if level else '1' for level in levels)


class Tv:
    def __init__(self, spec):
        self.address, *options = spec.split(',')
        settings = dict(option.partition('=')[::2] for option in options)
        self.model = settings.get('model', 'Stand-in TV')
        self.sdk = int(settings.get('sdk', '33'))
        self.television = 'notv' not in settings
        self.refuse = 'refuse' in settings
        self.files = {}
        self.app = None
        self.overlay = self.listener = self.bound = self.notifications = False
        self.lock = threading.Lock()
        if settings.get('installed'):
            with open(settings['installed'], 'rb') as file:
                self.install(file.read())

    def install(self, data):
        info = badging(data)
        if info is None:
            return 'Failure [INSTALL_PARSE_FAILED_NOT_APK: Failed to parse apk]', 1
        directory = f'/data/app/~~{secrets.token_urlsafe(16)}==/{info[0]}-{secrets.token_urlsafe(16)}=='
        self.app = dict(zip(('package', 'code', 'name', 'min', 'target'), info),
                        path=directory + '/base.apk', data=data)
        return 'Success', 0

    def installed(self, package):
        return self.app is not None and self.app['package'] == package

    def grant(self, done):
        if self.refuse:
            return 'java.lang.SecurityException: the user refused this change', 1
        done()
        return '', 0

    def shell(self, command):
        """Runs one command line against this TV's state; returns its output and exit code."""
        words = shlex.split(command)
        pipes = [i for i, word in enumerate(words) if word == '|']
        output, code = self.run(words[:pipes[0]] if pipes else words)
        if pipes and words[pipes[0] + 1:pipes[0] + 3] == ['grep', '-E']:
            pattern = re.compile(words[pipes[0] + 3].replace('[[:space:]]', r'\s'))
            lines = [line for line in output.splitlines() if pattern.search(line)]
            output, code = '\n'.join(lines), 0 if lines else 1
        return output, code

    def run(self, words):
        app = self.app
        match words:
            case ['getprop', 'ro.build.version.sdk']:
                return str(self.sdk), 0
            case ['getprop', 'ro.product.model']:
                return self.model, 0
            case ['pm', 'list', 'features']:
                features = ['android.hardware.wifi', 'android.software.webview']
                if self.television:
                    features += ['android.hardware.type.television', 'android.software.leanback']
                return '\n'.join('feature:' + name for name in features), 0
            case ['pm', 'list', 'packages', *search]:
                packages = ['com.android.tv.settings', 'com.android.providers.tv'] + ([app['package']] if app else [])
                return '\n'.join('package:' + name for name in packages if not search or search[0] in name), 0
            case ['pm', 'path', package]:
                return ('package:' + app['path'], 0) if self.installed(package) else ('', 1)
            case ['pm', 'install', path]:
                if path not in self.files:
                    return f'Error: Unable to open file: {path}', 1
                return self.install(self.files[path])
            case ['rm', '-f', path]:
                self.files.pop(path, None)
                return '', 0
            case ['sha256sum', path] if app and path == app['path']:
                return f"{hashlib.sha256(app['data']).hexdigest()}  {path}", 0
            case ['sha256sum', path]:
                return f'sha256sum: {path}: No such file or directory', 1
            case ['dumpsys', 'package', package]:
                if not self.installed(package):
                    return f'Unable to find package: {package}', 0
                permission = (f"\n      runtime permissions:\n        {NOTIFICATIONS}: granted="
                              f"{str(self.notifications).lower()}, flags=[ USER_SENSITIVE_WHEN_GRANTED ]"
                              if self.sdk >= 33 else '')
                return (f"Packages:\n  Package [{package}] (4c1f2e9):\n    userId=10123\n"
                        f"    versionCode={app['code']} minSdk={app['min']} targetSdk={app['target']}\n"
                        f"    versionName={app['name']}\n"
                        f"    User 0: ceDataInode=4211 installed=true hidden=false suspended=false"
                        f" stopped=false notLaunched=false enabled=0 instant=false virtual=false\n"
                        f"      gids=[3003]{permission}"), 0
            case ['dumpsys', 'activity', 'services', component]:
                record = (f'  User 0 active services:\n  * ServiceRecord{{5c1d2e7 u0 {LISTENER}}}\n'
                          f'    intent={{act=android.service.notification.NotificationListenerService'
                          f' cmp={LISTENER}}}' if self.bound and component == LISTENER else '  (nothing)')
                return 'ACTIVITY MANAGER SERVICES (dumpsys activity services)\n' + record, 0
            case ['appops', 'get', '--user', 'current', package, 'SYSTEM_ALERT_WINDOW']:
                if not self.installed(package):
                    return f'Error: No UID for {package} in user 0', 1
                return ('SYSTEM_ALERT_WINDOW: allow; time=+2s ago' if self.overlay else 'No operations.'), 0
            case ['appops', 'set', '--user', 'current', package, 'SYSTEM_ALERT_WINDOW', 'allow'] \
                    if self.installed(package):
                return self.grant(lambda: setattr(self, 'overlay', True))
            case ['settings', '--user', 'current', 'get', 'secure', 'enabled_notification_listeners']:
                return ('com.android.tv.settings/.TvNotificationListener'
                        + (':' + PACKAGE + '/' + PACKAGE + '.RecoveryListener' if self.listener else '')), 0
            case ['cmd', 'notification', 'allow_listener', component] if app and component == LISTENER:
                return self.grant(lambda: self.__dict__.update(listener=True, bound=True))
            case ['pm', 'grant', '--user', 'current', package, permission] \
                    if self.installed(package) and permission == NOTIFICATIONS and self.sdk >= 33:
                return self.grant(lambda: setattr(self, 'notifications', True))
            case ['am', 'get-current-user']:
                return '0', 0
            case ['am', 'start', '-n', component] if app and component == PACKAGE + '/.MainActivity':
                return f'Starting: Intent {{ cmp={component} }}', 0
            case ['am', 'start', *_]:
                return 'Error: Activity not started, unable to resolve Intent', 1
            case [name, *_] if name in ('pm', 'cmd', 'appops'):
                return f"Exception occurred while executing '{' '.join(words[1:2])}': bad arguments or unknown package", 1
        return f'/system/bin/sh: {words[0] if words else ""}: inaccessible or not found', 127


class Stream:
    """One ADB stream that the phone opened, with the ids of both ends."""

    def __init__(self, connection, local, remote):
        self.connection, self.local, self.remote = connection, local, remote
        self.incoming = queue.Queue()
        self.acked = threading.Event()
        self.pending = b''

    def write(self, data):
        for start in range(0, len(data), MAX_PAYLOAD):
            self.acked.clear()
            self.connection.send(WRTE, self.local, self.remote, data[start:start + MAX_PAYLOAD])
            self.acked.wait(30)

    def take(self, count):
        while len(self.pending) < count:
            data = self.incoming.get()
            if data is None:
                raise EOFError
            self.pending += data
        data, self.pending = self.pending[:count], self.pending[count:]
        return data

    def header(self):
        kind, length = struct.unpack('<4sI', self.take(8))
        return kind.decode('ascii', 'replace'), length


class Connection:
    def __init__(self, tv, sock):
        self.tv, self.sock = tv, sock
        self.streams = {}
        self.lock = threading.Lock()

    def send(self, command, arg0, arg1, data=b''):
        with self.lock:
            self.sock.sendall(struct.pack('<6I', command, arg0, arg1, len(data), sum(data) & 0xffffffff,
                                          command ^ 0xffffffff) + data)

    def read(self, count):
        data = b''
        while len(data) < count:
            chunk = self.sock.recv(count - len(data))
            if not chunk:
                raise EOFError
            data += chunk
        return data

    def serve(self):
        try:
            while True:
                command, arg0, arg1, length, _, _ = struct.unpack('<6I', self.read(24))
                data = self.read(length)
                if command == CNXN:
                    self.send(CNXN, 0x01000000, MAX_PAYLOAD, f'device::ro.product.model={self.tv.model};\0'.encode())
                elif command == OPEN:
                    stream = Stream(self, len(self.streams) + 1, arg0)
                    self.streams[stream.local] = stream
                    threading.Thread(target=self.service, args=(stream, data.rstrip(b'\0').decode()),
                                     daemon=True).start()
                elif command == WRTE and arg1 in self.streams:
                    self.send(OKAY, arg1, arg0)
                    self.streams[arg1].incoming.put(data)
                elif command == OKAY and arg1 in self.streams:
                    self.streams[arg1].acked.set()
                elif command == CLSE and arg1 in self.streams:
                    stream = self.streams[arg1]
                    stream.incoming.put(None)
                    stream.acked.set()
                    self.send(CLSE, arg1, arg0)
        except (EOFError, OSError):
            pass
        finally:
            for stream in self.streams.values():
                stream.incoming.put(None)
                stream.acked.set()
            self.sock.close()

    def service(self, stream, destination):
        # The phone starts waiting for this OKAY only after it has sent OPEN.
        time.sleep(0.005)
        self.send(OKAY, stream.local, stream.remote)
        try:
            if destination.startswith('shell:'):
                found = re.fullmatch(r'shell:(.*); code=\$\?; echo; echo (\S+)\$code; read sl_done', destination, re.S)
                with self.tv.lock:
                    output, code = self.tv.shell(found.group(1))
                print(f'{self.tv.address} $ {found.group(1)} -> {code}', flush=True)
                stream.write(f'{output}\n\n{found.group(2)}{code}\n'.encode())
            elif destination == 'sync:':
                self.sync(stream)
            else:
                self.send(CLSE, stream.local, stream.remote)
        except (EOFError, OSError):
            pass

    def sync(self, stream):
        while True:
            kind, length = stream.header()
            if kind == 'SEND':
                path = stream.take(length).decode().rpartition(',')[0]
                data = b''
                while True:
                    kind, length = stream.header()
                    if kind == 'DONE':
                        break
                    data += stream.take(length)
                if path.startswith('/data/local/tmp/'):
                    self.tv.files[path] = data
                    stream.write(frame(b'OKAY'))
                else:
                    stream.write(frame(b'FAIL', b"couldn't create file: Permission denied"))
                print(f'{self.tv.address} sync SEND {path} ({len(data)} bytes)', flush=True)
            elif kind == 'RECV':
                path = stream.take(length).decode()
                app = self.tv.app
                if app and path == app['path']:
                    data = app['data']
                    stream.write(b''.join(frame(b'DATA', data[start:start + 65536])
                                          for start in range(0, len(data), 65536)) + frame(b'DONE'))
                else:
                    stream.write(frame(b'FAIL', b'No such file or directory'))
                print(f'{self.tv.address} sync RECV {path}', flush=True)
            else:
                return


def ssdp(listener, tvs):
    """Answers a MediaRenderer search that reaches any TV, from every TV's own address."""
    while True:
        data, sender = listener.recvfrom(2048)
        request = data.decode('ascii', 'replace')
        if not request.startswith('M-SEARCH') or not re.search(
                r'^ST: *(ssdp:all|urn:schemas-upnp-org:device:MediaRenderer:1)\r?$', request, re.I | re.M):
            continue
        for tv, sock in tvs:
            reply = ('HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n'
                     f'LOCATION: http://{tv.address}:49152/description.xml\r\nSERVER: Linux/4.9 UPnP/1.0\r\n'
                     'ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n'
                     f'USN: uuid:tv-{tv.address}::urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n')
            sock.sendto(reply.encode(), sender)


def accept(tv, server):
    while True:
        threading.Thread(target=Connection(tv, server.accept()[0]).serve, daemon=True).start()


def main():
    if len(sys.argv) < 2:
        sys.exit(__doc__)
    tvs = []
    for spec in sys.argv[1:]:
        tv = Tv(spec)
        threading.Thread(target=accept, args=(tv, socket.create_server((tv.address, 5555))), daemon=True).start()
        sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        sock.bind((tv.address, 1900))
        tvs.append((tv, sock))
    for _, sock in tvs:
        threading.Thread(target=ssdp, args=(sock, tvs), daemon=True).start()
    print('ready', flush=True)
    threading.Event().wait()


if __name__ == '__main__':
    main()

#!/usr/bin/env python3
"""Prepares the Android side of the Maven build (run by the pom in generate-sources).

Usage: prepare.py TARGET_DIR

1. TARGET/src-in: the sources that compile, src/main/java less the files named in
   build/left-out.txt (one path a line, relative to src/main/java), as symbolic links.
2. Each AAR that Maven copied to TARGET/aars: its classes.jar (and libs/*.jar) unpacked into
   TARGET/classes (androidx.test's into TARGET/test-classes), its res/ copied to TARGET/aar-res
   with the few rewrites that Debian's aapt (v1) needs (shared/BUILD-NOTES.md).
3. aapt: R.java for the app, io.legado.app and every AAR package into TARGET/generated-sources/r,
   and the resource package TARGET/resources.ap_ that Robolectric reads.
4. TARGET/test-classes/com/android/tools/test_config.properties for Robolectric.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else os.path.join(BASE, 'target'))
SRC = os.path.join(BASE, 'src', 'main', 'java')
MAIN = os.path.join(BASE, 'src', 'main')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGES = ['io.legado.app']
TEST_AARS = ('monitor-',)


def left_out():
    names = set()
    path = os.path.join(BASE, 'build', 'left-out.txt')
    if os.path.exists(path):
        for line in open(path, encoding='utf-8'):
            line = line.split('#', 1)[0].strip()
            if line:
                names.add(line)
    return names


def link_sources():
    out = os.path.join(TARGET, 'src-in')
    shutil.rmtree(out, ignore_errors=True)
    skip = left_out()
    for root, _, files in os.walk(SRC):
        for f in files:
            if not f.endswith(('.java', '.kt')):
                continue
            rel = os.path.relpath(os.path.join(root, f), SRC)
            if rel in skip:
                continue
            dst = os.path.join(out, rel)
            os.makedirs(os.path.dirname(dst), exist_ok=True)
            os.symlink(os.path.join(root, f), dst)


def fix_values(text):
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<macro\b[^>]*>.*?</macro>', '', text, flags=re.S)
    text = re.sub(r'<attr\s+format="[^"]*"\s+name="(android:[^"]+)"', r'<attr name="\1"', text)
    text = re.sub(r'<attr\s+name="(android:[^"]+)"\s+format="[^"]*"', r'<attr name="\1"', text)
    text = re.sub(r'<attr\s+name="android:lStar"\s*/>', '', text)
    return text


def unpack_aars():
    aars = os.path.join(TARGET, 'aars')
    os.makedirs(os.path.join(TARGET, 'aar-done'), exist_ok=True)
    res_out = os.path.join(TARGET, 'aar-res')
    packages, res_dirs = [], []
    fresh = False
    if not os.path.isdir(aars):
        return packages, res_dirs
    for name in sorted(os.listdir(aars)):
        if not name.endswith('.aar'):
            continue
        stem = name[:-4]
        with zipfile.ZipFile(os.path.join(aars, name)) as z:
            manifest = z.read('AndroidManifest.xml').decode('utf-8')
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            dest = os.path.join(TARGET, 'test-classes' if stem.startswith(TEST_AARS) else 'aar-classes')
            marker = os.path.join(TARGET, 'aar-done', stem)
            if not os.path.exists(marker):
                fresh = True
                os.makedirs(dest, exist_ok=True)
                for entry in z.namelist():
                    if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                        tmp = os.path.join(aars, stem + '-' + os.path.basename(entry))
                        with open(tmp, 'wb') as f:
                            f.write(z.read(entry))
                        with zipfile.ZipFile(tmp) as inner:
                            for member in inner.namelist():
                                if not member.endswith('/') and (not member.startswith('META-INF/')
                                                                 or member.endswith('.kotlin_module')):
                                    inner.extract(member, dest)
                        os.remove(tmp)
            if stem.startswith(TEST_AARS):
                open(marker, 'w').close()
                continue
            res_entries = [e for e in z.namelist() if e.startswith('res/') and not e.endswith('/')]
            if res_entries:
                rdir = os.path.join(res_out, stem)
                if not os.path.exists(marker):
                    shutil.rmtree(rdir, ignore_errors=True)
                    for entry in res_entries:
                        path = os.path.join(rdir, entry)
                        os.makedirs(os.path.dirname(path), exist_ok=True)
                        data = z.read(entry)
                        if entry.endswith('.xml'):
                            text = data.decode('utf-8')
                            if entry.split('/')[1].startswith('values'):
                                text = fix_values(text)
                            else:
                                text = text.replace('"@id/', '"@+id/')
                            text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
                            data = text.encode('utf-8')
                        with open(path, 'wb') as f:
                            f.write(data)
                res_dirs.append(os.path.join(rdir, 'res'))
            open(marker, 'w').close()
            if package not in packages:
                packages.append(package)
    if fresh or not os.path.exists(os.path.join(TARGET, 'classes', 'androidx')):
        shutil.copytree(os.path.join(TARGET, 'aar-classes'), os.path.join(TARGET, 'classes'), dirs_exist_ok=True)
    return packages, res_dirs


def run_aapt(packages, res_dirs):
    gen = os.path.join(TARGET, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '-J', gen,
           '-M', os.path.join(MAIN, 'AndroidManifest.xml'),
           '-S', os.path.join(MAIN, 'res')]
    for d in res_dirs:
        cmd += ['-S', d]
    assets = os.path.join(MAIN, 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    extra = [p for p in APP_PACKAGES + packages if p != 'com.lanterel.app']
    with open(os.path.join(TARGET, 'aar-packages.txt'), 'w') as f:
        f.write(':'.join(extra) + '\n' + '\n'.join(res_dirs) + '\n')
    cmd += ['--auto-add-overlay', '--no-version-vectors', '--extra-packages', ':'.join(extra),
            '-I', FRAMEWORK, '-F', os.path.join(TARGET, 'resources.ap_')]
    subprocess.run(cmd, check=True)
    # core's classes read ColorStateListItem_android_lStar, whose attribute aapt's API 29
    # framework lacks: the field takes the position of ColorStateListItem_lStar.
    for root, _, files in os.walk(gen):
        for f in files:
            path = os.path.join(root, f)
            text = open(path, encoding='utf-8').read()
            m = re.search(r'public static (final )?int ColorStateListItem_lStar\s*=\s*(\d+);', text)
            if m and 'ColorStateListItem_android_lStar' not in text:
                text = text.replace(m.group(0), m.group(0) + '\n        public static '
                                    + (m.group(1) or '') + 'int ColorStateListItem_android_lStar = ' + m.group(2) + ';')
                open(path, 'w', encoding='utf-8').write(text)


def test_config():
    d = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % os.path.join(MAIN, 'AndroidManifest.xml'))
        f.write('android_merged_assets=%s\n' % os.path.join(MAIN, 'assets'))
        f.write('android_resource_apk=%s\n' % os.path.join(TARGET, 'resources.ap_'))
        f.write('android_custom_package=com.lanterel.app\n')


if __name__ == '__main__':
    link_sources()
    run_aapt(*unpack_aars())
    test_config()

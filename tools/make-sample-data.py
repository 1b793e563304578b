#!/usr/bin/env python3
"""Writes the hand-made sample assets that the app opens: addresses-v2.sqlite (regions and
features that OfflineAddress queries) and routes-v1.sqlite (the road graph that OfflineRouter
walks). Everything here is a rough sample drawn for this build, not survey or OSM data.
Run from the project root: python3 tools/make-sample-data.py"""
import json, math, os, sqlite3

ASSETS = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'assets')

def metres(a, b):
    p1, p2 = math.radians(a[0]), math.radians(b[0])
    h = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(b[1] - a[1]) / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(h))

def fresh(name):
    path = os.path.join(ASSETS, name)
    if os.path.exists(path):
        os.remove(path)
    return sqlite3.connect(path)

# Regions: (country code, kind, name, ring of (lon, lat)); rough outlines only.
REGIONS = [
    ('JO', 'country', 'الأردن', [(35.0, 29.2), (36.0, 29.2), (37.5, 30.5), (39.3, 32.2), (38.8, 33.4), (35.6, 32.8), (35.5, 31.5)]),
    ('AE', 'country', 'الإمارات العربية المتحدة', [(51.0, 24.3), (51.6, 22.9), (55.2, 22.6), (56.4, 24.3), (56.4, 26.1), (55.3, 25.6), (54.0, 24.3)]),
    ('JO', 'admin', 'محافظة العاصمة', [(35.70, 31.70), (36.20, 31.70), (36.20, 32.10), (35.70, 32.10)]),
    ('JO', 'district', 'وسط البلد', [(35.925, 31.945), (35.945, 31.945), (35.945, 31.960), (35.925, 31.960)]),
    ('JO', 'district', 'جبل عمّان', [(35.900, 31.945), (35.925, 31.945), (35.925, 31.965), (35.900, 31.965)]),
    ('AE', 'admin', 'إمارة أبوظبي', [(51.5, 22.7), (55.9, 22.7), (55.9, 24.9), (51.5, 24.9)]),
    ('AE', 'district', 'الزاهية', [(54.370, 24.448), (54.390, 24.448), (54.390, 24.462), (54.370, 24.462)]),
]

# Features: (country, kind, lat, lon, name, house, street, district, city, postcode, full address, road line)
FEATURES = [
    ('JO', 'address', 31.9558, 35.9112, '', '12', 'شارع الأمير محمد', 'جبل عمّان', 'عمّان', '11181', '12 شارع الأمير محمد، جبل عمّان، عمّان', None),
    ('JO', 'address', 31.9519, 35.9390, '', '3', 'شارع الهاشمي', 'وسط البلد', 'عمّان', '11110', '3 شارع الهاشمي، وسط البلد، عمّان', None),
    ('JO', 'road', 31.9555, 35.9180, 'شارع الأمير محمد', '', '', '', 'عمّان', '', '', [(35.9110, 31.9560), (35.9250, 31.9545)]),
    ('JO', 'road', 31.9525, 35.9350, 'شارع الهاشمي', '', '', '', 'عمّان', '', '', [(35.9320, 31.9530), (35.9385, 31.9520)]),
    ('AE', 'address', 24.4541, 54.3772, '', '7', 'شارع الفلاح', 'الزاهية', 'أبوظبي', '', '7 شارع الفلاح، الزاهية، أبوظبي', None),
    ('AE', 'road', 24.4550, 54.3795, 'شارع الفلاح', '', '', '', 'أبوظبي', '', '', [(54.3770, 24.4540), (54.3820, 24.4560)]),
]

db = fresh('addresses-v2.sqlite')
db.executescript('''
CREATE TABLE regions(id INTEGER PRIMARY KEY, country TEXT, kind TEXT, name TEXT, geometry TEXT, area REAL);
CREATE TABLE region_bounds(id INTEGER PRIMARY KEY, minlon REAL, maxlon REAL, minlat REAL, maxlat REAL);
CREATE TABLE features(id INTEGER PRIMARY KEY, country TEXT, kind TEXT, lat REAL, lon REAL, name TEXT, house TEXT, street TEXT, district TEXT, city TEXT, postcode TEXT, full_address TEXT, geometry TEXT);
CREATE TABLE feature_grid(id INTEGER, gx INTEGER, gy INTEGER);
''')
for i, (country, kind, name, ring) in enumerate(REGIONS, 1):
    lons, lats = [p[0] for p in ring], [p[1] for p in ring]
    area = (max(lons) - min(lons)) * (max(lats) - min(lats))
    geometry = json.dumps({'type': 'Polygon', 'coordinates': [[list(p) for p in ring + [ring[0]]]]})
    db.execute('INSERT INTO regions VALUES(?,?,?,?,?,?)', (i, country, kind, name, geometry, area))
    db.execute('INSERT INTO region_bounds VALUES(?,?,?,?,?)', (i, min(lons), max(lons), min(lats), max(lats)))
for i, (country, kind, lat, lon, name, house, street, district, city, postcode, full, line) in enumerate(FEATURES, 1):
    db.execute('INSERT INTO features VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)',
               (i, country, kind, lat, lon, name, house, street, district, city, postcode, full, json.dumps([list(p) for p in line]) if line else None))
    points = line or [(lon, lat)]
    cells = {(math.floor(x * 100), math.floor(y * 100)) for x, y in points}
    for gx, gy in sorted(cells):
        db.execute('INSERT INTO feature_grid VALUES(?,?,?)', (i, gx, gy))
db.commit(); db.close()

# Road graph: nodes and two-way edges; mask bit 2 lets cars through, bit 1 people on foot.
NODES = {
    1: (31.9560, 35.9110), 2: (31.9555, 35.9180), 3: (31.9545, 35.9250), 4: (31.9530, 35.9320),
    5: (31.9520, 35.9385), 6: (31.9548, 35.9345), 7: (31.9600, 35.9120),
    11: (24.4540, 54.3770), 12: (24.4560, 54.3820), 13: (24.4600, 54.3700), 14: (24.4650, 54.3600), 15: (24.4705, 54.3455),
}
EDGES = [
    (1, 2, 'شارع الأمير محمد', 3), (2, 3, 'شارع الأمير محمد', 3), (3, 4, 'شارع الملك فيصل', 3),
    (4, 5, 'شارع الهاشمي', 3), (3, 6, 'طريق القلعة', 2), (4, 6, 'درج القلعة', 1), (1, 7, 'شارع الرينبو', 3),
    (11, 12, 'شارع الفلاح', 3), (11, 13, 'شارع حمدان', 3), (13, 14, 'شارع حمدان', 3), (14, 15, 'شارع الكورنيش', 3),
]
db = fresh('routes-v1.sqlite')
db.executescript('CREATE TABLE nodes(id INTEGER PRIMARY KEY, lat REAL, lon REAL); CREATE TABLE edges(a INTEGER, b INTEGER, meters REAL, name TEXT, mask INTEGER); CREATE INDEX edges_a ON edges(a);')
db.executemany('INSERT INTO nodes VALUES(?,?,?)', [(k, v[0], v[1]) for k, v in NODES.items()])
for a, b, name, mask in EDGES:
    m = round(metres(NODES[a], NODES[b]), 1)
    db.execute('INSERT INTO edges VALUES(?,?,?,?,?)', (a, b, m, name, mask))
    db.execute('INSERT INTO edges VALUES(?,?,?,?,?)', (b, a, m, name, mask))
db.commit(); db.close()

-- Host stand-in: the host's saved login profiles (portal addresses).
CREATE TABLE IF NOT EXISTS multi_user (auto_id INTEGER PRIMARY KEY AUTOINCREMENT, magportal TEXT, magportal2 TEXT);

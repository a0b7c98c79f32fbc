CREATE TABLE user (usermail TEXT, usertoken TEXT, publictoken TEXT);
CREATE TABLE games (id INTEGER PRIMARY KEY AUTOINCREMENT, score INTEGER, mistakes INTEGER, date TEXT, record INTEGER);

CREATE DATABASE IF NOT EXISTS modem;
CREATE TABLE IF NOT EXISTS modem.inbox (
    id INT AUTO_INCREMENT PRIMARY KEY,
    sender VARCHAR(20),
    receiver VARCHAR(20),
    msg TEXT
);
CREATE TABLE IF NOT EXISTS modem.outbox (
    id INT AUTO_INCREMENT PRIMARY KEY,
    receiver VARCHAR(20),
    msg TEXT,
    msgtype VARCHAR(20),
    sender VARCHAR(20)
);
CREATE TABLE IF NOT EXISTS modem.processed (
    id INT,
    sender VARCHAR(20),
    receiver VARCHAR(20),
    msg TEXT
);

CREATE DATABASE IF NOT EXISTS club;
CREATE TABLE IF NOT EXISTS club.members (
    firstname VARCHAR(50),
    lastname VARCHAR(50),
    regno VARCHAR(20) PRIMARY KEY,
    year VARCHAR(10),
    course VARCHAR(50),
    tel1 VARCHAR(20),
    email VARCHAR(100)
);

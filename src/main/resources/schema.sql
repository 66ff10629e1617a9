CREATE DATABASE IF NOT EXISTS payproxy DEFAULT CHARACTER SET utf8mb4;
USE payproxy;

CREATE TABLE IF NOT EXISTS bizorder (
	xunleipayid VARCHAR(255),
	extpayorderid VARCHAR(255),
	orderstatus VARCHAR(255),
	errcode VARCHAR(255),
	xunleiid VARCHAR(255),
	productname VARCHAR(255),
	fgurl VARCHAR(255),
	orderamt DOUBLE,
	PRIMARY KEY (xunleipayid)
);

CREATE TABLE IF NOT EXISTS bizorderok (
	xunleipayid VARCHAR(255),
	extpayorderid VARCHAR(255),
	bizno VARCHAR(255),
	bizorderid VARCHAR(255),
	orderamt DOUBLE,
	fareamt DOUBLE,
	fgurl VARCHAR(255),
	pagecharset VARCHAR(255),
	version VARCHAR(255),
	ordertime VARCHAR(255),
	successtime VARCHAR(255),
	ext1 VARCHAR(255),
	ext2 VARCHAR(255),
	usershow VARCHAR(255),
	xunleiid VARCHAR(255),
	productname VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS copbizinfo (
	bizno VARCHAR(255),
	bizkey VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS extbankreq (
	orderId VARCHAR(255),
	xunleiPayId VARCHAR(255),
	bankNo VARCHAR(255),
	extbankStatus VARCHAR(255),
	tradeNo VARCHAR(255),
	dealTime VARCHAR(255),
	inputIp VARCHAR(255),
	inputTime VARCHAR(255),
	orderAmt DOUBLE,
	productName VARCHAR(255),
	productDesc VARCHAR(255),
	userShow VARCHAR(255),
	xunleiId VARCHAR(255),
	ext1 VARCHAR(255),
	ext2 VARCHAR(255),
	PRIMARY KEY (orderId)
);

CREATE TABLE IF NOT EXISTS extbankok (
	orderId VARCHAR(255),
	orderAmt DOUBLE,
	tradeNo VARCHAR(255),
	successTime VARCHAR(255),
	dealTime VARCHAR(255),
	bizOrderStatus VARCHAR(255),
	merAcct VARCHAR(255),
	dataMerAcct VARCHAR(255),
	xunleiId VARCHAR(255),
	productName VARCHAR(255),
	PRIMARY KEY (orderId)
);
-- successTime defaults to the time the row is written, also in a database made before this default
ALTER TABLE extbankok ALTER COLUMN successTime SET DEFAULT (DATE_FORMAT(NOW(), '%Y-%m-%d %H:%i:%s'));

CREATE TABLE IF NOT EXISTS extuniononlinepay (
	orderid VARCHAR(255),
	ext1 VARCHAR(255),
	orderamt DOUBLE,
	xunleiid VARCHAR(255),
	usershow VARCHAR(255),
	inputtime VARCHAR(255),
	orderstatus VARCHAR(255),
	errcode VARCHAR(255),
	errmsg VARCHAR(255),
	PRIMARY KEY (orderid)
);

CREATE TABLE IF NOT EXISTS extuniononlinepayok (
	orderid VARCHAR(255),
	ext1 VARCHAR(255),
	successtime VARCHAR(255),
	PRIMARY KEY (orderid)
);

CREATE TABLE IF NOT EXISTS extuniononlinepaybind (
	bindId VARCHAR(255),
	bindtime VARCHAR(255),
	mobile VARCHAR(255),
	usershow VARCHAR(255),
	xunleiid VARCHAR(255),
	acctType VARCHAR(255),
	issueCode VARCHAR(255),
	PRIMARY KEY (bindId)
);

CREATE TABLE IF NOT EXISTS extuniononlinepaybindok (
	bindId VARCHAR(255),
	status VARCHAR(255),
	xunleiid VARCHAR(255),
	usershow VARCHAR(255),
	mobile VARCHAR(255),
	acctNo VARCHAR(255),
	acctType VARCHAR(255),
	issueCode VARCHAR(255),
	bindtime VARCHAR(255),
	ext1 VARCHAR(255),
	ext2 VARCHAR(255),
	remark VARCHAR(255),
	PRIMARY KEY (bindId)
);

CREATE TABLE IF NOT EXISTS extuniononlinepaybindcancel (
	bindId VARCHAR(255),
	xunleiid VARCHAR(255),
	usershow VARCHAR(255),
	mobile VARCHAR(255),
	acctNo VARCHAR(255),
	acctType VARCHAR(255),
	issueCode VARCHAR(255),
	bindtime VARCHAR(255),
	ext1 VARCHAR(255),
	ext2 VARCHAR(255),
	remark VARCHAR(255),
	canceltime VARCHAR(255),
	cancelfrom VARCHAR(255)
);

package com.ralrevio.connector.conn.devices.btle;

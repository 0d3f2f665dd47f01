-- A Suprema gateway controller, a door behind it (its externalId is the device's ID), two cred
-- holders: Alice with a card-and-PIN cred through a priv with a sched, Bob through one without.
insert into Dev (DTYPE, unid, name, devPlatform, address, port) values ('Dev', 1, 'Suprema gateway', 'SUPREMA', '127.0.0.1', 4000);
insert into Dev (DTYPE, unid, name, devPlatform, externalId, address, physicalParent_unid, timeZone, strikeTime)
	values ('Door', 2, 'Front door', 'SUPREMA', '540001', '127.0.0.1', 1, 'Europe/Berlin', 5);
insert into Sched (unid, name) values (20, 'Office hours');
insert into Sched_elements (Sched_unid, weekdays, start, stop) values (20, 62, 480, 1080);
insert into DoorAccessPriv (unid, sched_unid) values (30, 20), (31, null);
insert into DoorAccessPriv_Dev (DoorAccessPriv_unid, doors_unid) values (30, 2), (31, 2);
insert into CredHolder (unid, name, faceImage) values (10, 'Alice', X'FFD8FFE0'), (11, 'Bob', null);
insert into Cred (unid, credHolder_unid, cardNumber, pin, enabled) values (40, 10, '1234567', '4321', true), (41, 11, '7654321', null, true);
insert into Cred_DoorAccessPriv (creds_unid, privs_unid) values (40, 30), (41, 31);

-- Stand-in for the SQL Server source database: the schema Clearing with its
-- authorisations and GetUnclearedAuthorisations, for PostgreSQL (database source).
DROP SCHEMA IF EXISTS Clearing CASCADE;
CREATE SCHEMA Clearing;

CREATE TABLE Clearing.Authorisations (
    Id int NOT NULL PRIMARY KEY,
    CardNumber varchar(19) NOT NULL,
    Amount numeric(12, 2) NOT NULL,
    AuthorisedAt timestamp NOT NULL,
    Cleared bit NOT NULL
);

INSERT INTO Clearing.Authorisations VALUES
    (1, '4111111111111111', 25.00, '2026-12-01 09:15', B'1'),
    (2, '5500000000000004', 102.50, '2026-12-02 13:40', B'0'),
    (3, '340000000000009', 7.99, '2026-12-03 18:05', B'0'),
    (4, '6011000000000004', 60.00, '2026-12-04 11:30', B'1');

CREATE FUNCTION Clearing.GetUnclearedAuthorisations() RETURNS SETOF Clearing.Authorisations AS
    'SELECT * FROM Clearing.Authorisations WHERE Cleared = B''0'' ORDER BY Id'
LANGUAGE sql;

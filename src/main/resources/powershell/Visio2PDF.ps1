# Usage: Visio2PDF.ps1 <input file> <output PDF>
param([string]$InputPath, [string]$OutputPath)
$ErrorActionPreference = 'Stop'
$app = $null
try {
    $app = New-Object -ComObject Visio.InvisibleApp
    # 2 = visOpenRO
    $doc = $app.Documents.OpenEx($InputPath, 2)
    # 1 = visFixedFormatPDF, 1 = visDocExIntentPrint, 0 = visPrintAll
    $doc.ExportAsFixedFormat(1, $OutputPath, 1, 0)
    $doc.Close()
    Write-Output $OutputPath
} catch {
    [Console]::Error.WriteLine($_)
    exit 1
} finally {
    if ($app) { $app.Quit(); [void][Runtime.InteropServices.Marshal]::ReleaseComObject($app) }
}

# Usage: Word2PDF.ps1 <input file> <output PDF>
param([string]$InputPath, [string]$OutputPath)
$ErrorActionPreference = 'Stop'
$app = $null
try {
    $app = New-Object -ComObject Word.Application
    $app.Visible = $false
    $app.DisplayAlerts = 0
    $doc = $app.Documents.Open($InputPath, $false, $true)
    # 17 = wdExportFormatPDF
    $doc.ExportAsFixedFormat($OutputPath, 17)
    $doc.Close($false)
    Write-Output $OutputPath
} catch {
    [Console]::Error.WriteLine($_)
    exit 1
} finally {
    if ($app) { $app.Quit(); [void][Runtime.InteropServices.Marshal]::ReleaseComObject($app) }
}
